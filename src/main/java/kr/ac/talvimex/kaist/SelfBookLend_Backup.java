/*
 * Declares an Activity subclass with no members of its own, so it behaves exactly as a plain
 * Activity.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;

public class SelfBookLend_Backup extends Activity {
}
