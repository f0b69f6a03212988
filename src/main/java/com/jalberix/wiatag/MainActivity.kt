/*
 * Hilt-enabled activity that only inflates activity_main; the screens live in its fragments.
 */
package com.jalberix.wiatag

import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity(R.layout.activity_main)
