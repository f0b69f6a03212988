package com.jalberix.wiatag

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Images are read with READ_MEDIA_IMAGES from Android 13 and with READ_EXTERNAL_STORAGE before. */
fun haveStoragePermission(context: Context) = ContextCompat.checkSelfPermission(context,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
    else Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
