// Stand-in for expo-modules-core's AppContext: the host gives it the foreground activity.
package expo.modules.kotlin

import android.app.Activity

/**
 * Here the activity is fixed at construction, whereas Expo's AppContext looks up the current
 * activity each time it is read.
 */
class AppContext(val currentActivity: Activity?)
