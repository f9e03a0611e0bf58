/*
 * Shows the routes screen by inflating its view-binding layout and setting the layout's root as
 * the content. The binding field is usable only after onCreate runs.
 */
package com.alterex.sailinfo

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alterex.sailinfo.databinding.ActivityRoutesBinding

class RoutesActivity : AppCompatActivity() {
    private lateinit var binding: ActivityRoutesBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRoutesBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }
}
