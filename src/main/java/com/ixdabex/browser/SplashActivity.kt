/*
 * Shows the splash layout for a fixed delay, then opens MainActivity and finishes itself.
 */
package com.ixdabex.browser

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity

class SplashActivity : ComponentActivity() {
	private val splashDurationMs = 900L

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_splash)
		Handler(Looper.getMainLooper()).postDelayed({
			startActivity(Intent(this, MainActivity::class.java))
			// Passing zero resources both before and after finish() suppresses both the enter and
			// the exit transition animations.
			overridePendingTransition(0, 0)
			finish()
			overridePendingTransition(0, 0)
		}, splashDurationMs)
	}
}
