package ly.img.android.acs

import android.location.Location

/**
 * Supplies the location to tag captured pictures with. The host app subclasses it (with a
 * constructor without arguments) and names the class in the camera settings.
 */
abstract class GPSLocationProvider {
  /** The current location, or null if unknown. */
  abstract fun getLocation(): Location?
}
