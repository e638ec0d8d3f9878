/*
 * Shows the EulaFragment for an EulaType passed in the launch extras, trying the privacy-policy
 * key before the terms key.
 */
package com.renreria.bamboopapertab

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui2.EulaFragment

class EulaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eula)
        supportActionBar?.hide()
        // On recreation the fragment manager restores the fragment, so it is added only on first
        // start.
        if (savedInstanceState == null) {
            val eulaType =
                intent.extras?.getSerializable("eula_fragment_privacy_policy")
                    ?: intent.extras?.getSerializable("eula_fragment_terms")
            (eulaType as EulaFragment.EulaType).let {
                supportFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.eulaContainer,
                        EulaFragment.newInstance(it),
                        null
                    )
                    .commitAllowingStateLoss()
            }
        }
    }
}
