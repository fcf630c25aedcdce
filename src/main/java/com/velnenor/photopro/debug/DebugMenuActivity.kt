/*
 * Closes at once on user builds and otherwise shows DebugMenuFragment as its whole content.
 */
package com.velnenor.photopro.debug

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class DebugMenuActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (DebugParameterUtils.isUserBuild()) {
            finish()
            return
        }

        // Skipped on recreation, where the fragment manager restores the existing fragment, so a
        // second copy is not added.
        if (savedInstanceState == null) {
            val fragment = DebugMenuFragment()
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment, null).commit()
        }
    }
}
