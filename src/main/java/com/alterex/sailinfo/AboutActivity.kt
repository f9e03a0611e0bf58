/*
 * Shows a screen whose whole content is one inflated view binding, with no further state or logic.
 */
package com.alterex.sailinfo

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alterex.sailinfo.databinding.ActivityAboutBinding

class AboutActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is inflated before setContentView because its root is the view that gets
        // shown.
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }
}
