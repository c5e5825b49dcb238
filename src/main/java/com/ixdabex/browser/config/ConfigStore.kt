/*
 * Persists AppConfig as TOML text encrypted with AES-GCM under an Android Keystore key. save
 * serializes, encrypts and writes the Base64 IV and ciphertext joined by a dot; load reverses this
 * and writes the defaults on first run. Any read, decode, decrypt or parse failure yields the
 * defaults, and bad individual values fall back field by field.
 */
package com.ixdabex.browser.config

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class ConfigStore(private val context: Context) {
	/**
	 * Holds one line: Base64 IV, a dot, then Base64 ciphertext with the GCM tag appended.
	 */
	private val configFile = File(context.filesDir, "config.toml.enc")
	private val keyAlias = "dajibrowser.config.key"

	fun load(): AppConfig {
		// First run: the defaults are also saved, which creates the key if it is absent.
		if (!configFile.exists()) {
			val initial = defaultConfigForLocale()
			save(initial)
			return initial
		}

		return runCatching {
			val packed = configFile.readText(Charsets.UTF_8)
			// Base64 never contains a dot, so the first one separates the two parts.
			val splitIndex = packed.indexOf('.')
			// Because runCatching is inline, this return exits load itself and skips decoding; the
			// defaults are not saved here.
			if (splitIndex <= 0) return defaultConfigForLocale()

			val ivBase64 = packed.substring(0, splitIndex)
			val payloadBase64 = packed.substring(splitIndex + 1)
			val iv = Base64.decode(ivBase64, Base64.NO_WRAP)
			val encrypted = Base64.decode(payloadBase64, Base64.NO_WRAP)
			parseToml(decrypt(iv, encrypted))
		}.getOrElse {
			defaultConfigForLocale()
		}
	}

	fun save(config: AppConfig) {
		val toml = serializeToml(config)
		val (iv, encrypted) = encrypt(toml)
		val packed = Base64.encodeToString(iv, Base64.NO_WRAP) + "." + Base64.encodeToString(encrypted, Base64.NO_WRAP)
		configFile.writeText(packed, Charsets.UTF_8)
	}

	fun exportTemplateToml(): String {
		return serializeToml(defaultConfigForLocale())
	}

	private fun getOrCreateSecretKey(): SecretKey {
		val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
		val entry = keyStore.getKey(keyAlias, null)
		if (entry != null) return entry as SecretKey

		// Randomized encryption forbids supplying an IV, so encrypt takes the one the cipher
		// generates and stores it with the payload.
		val builder = KeyGenParameterSpec.Builder(
			keyAlias,
			KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
		).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.setRandomizedEncryptionRequired(true)

		val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
		keyGenerator.init(builder.build())
		return keyGenerator.generateKey()
	}

	private fun encrypt(plainText: String): Pair<ByteArray, ByteArray> {
		val cipher = Cipher.getInstance("AES/GCM/NoPadding")
		cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
		val iv = cipher.iv
		val payload = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
		return Pair(iv, payload)
	}

	private fun decrypt(iv: ByteArray, cipherText: ByteArray): String {
		val cipher = Cipher.getInstance("AES/GCM/NoPadding")
		// 128-bit tag length; doFinal throws if the tag does not match.
		val spec = GCMParameterSpec(128, iv)
		cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), spec)
		return String(cipher.doFinal(cipherText), Charsets.UTF_8)
	}

	/**
	 * parseToml has no field for the fixed privacy and telemetry lines, so they are written but
	 * never read back.
	 */
	private fun serializeToml(config: AppConfig): String {
		val builder = StringBuilder()
		builder.appendLine("[privacy]")
		builder.appendLine("doh_provider = \"${config.dohProvider.name}\"")
		builder.appendLine("strict_dnssec = ${config.strictDnssec}")
		builder.appendLine("block_on_ech_missing = ${config.blockOnEchMissing}")
		builder.appendLine("auto_fallback_on_ech_missing = ${config.autoFallbackOnEchMissing}")
		builder.appendLine("language_mode = \"${config.languageMode.name}\"")
		// Privacy enhancements - always enabled
		builder.appendLine("disable_webrtc = true")
		builder.appendLine("memory_only_storage = true")
		builder.appendLine("force_https = true")
		builder.appendLine()
		builder.appendLine("[fingerprint]")
		builder.appendLine("unified_user_agent = \"${config.unifiedUserAgent}\"")
		builder.appendLine()
		builder.appendLine("[telemetry]")
		builder.appendLine("enabled = false")
		builder.appendLine("crash_reporting = false")
		return builder.toString().trim()
	}

	/**
	 * Section headers are ignored, so keys are matched without their table, and a repeated key
	 * keeps its last value.
	 */
	private fun parseToml(toml: String): AppConfig {
		val values = mutableMapOf<String, String>()
		toml.lineSequence()
			.map { it.trim() }
			.filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("[") }
			.forEach { line ->
				val idx = line.indexOf('=')
				// Skips lines with no '=' or with an empty key.
				if (idx <= 0) return@forEach
				val key = line.substring(0, idx).trim()
				// Splits at the first '=', so any '=' inside a value is kept; surrounding quotes
				// are stripped.
				val value = line.substring(idx + 1).trim().trim('"')
				values[key] = value
			}

		// An unknown provider name such as "QUAD9" makes valueOf throw and falls back to ALIDNS.
		val dohProvider = runCatching {
			DohProvider.valueOf(values["doh_provider"] ?: DohProvider.ALIDNS.name)
		}.getOrDefault(DohProvider.ALIDNS)

		val languageMode = runCatching {
			LanguageMode.valueOf(values["language_mode"] ?: LanguageMode.AUTO.name)
		}.getOrDefault(LanguageMode.AUTO)

		// Booleans must be exactly "true" or "false"; "True" or "yes" gives the field default.
		return AppConfig(
			dohProvider = dohProvider,
			strictDnssec = values["strict_dnssec"]?.toBooleanStrictOrNull() ?: true,
			blockOnEchMissing = values["block_on_ech_missing"]?.toBooleanStrictOrNull() ?: false,
			autoFallbackOnEchMissing = values["auto_fallback_on_ech_missing"]?.toBooleanStrictOrNull() ?: true,
			languageMode = languageMode,
			unifiedUserAgent = normalizeUserAgent(values["unified_user_agent"] ?: defaultConfigForLocale().unifiedUserAgent)
		)
	}

	private fun defaultConfigForLocale(): AppConfig {
		return AppConfig(dohProvider = DohProvider.ALIDNS)
	}

	private fun normalizeUserAgent(value: String): String {
		// A stored legacy desktop agent is rewritten to the mobile default when loaded.
		if (value == AppConfig.LEGACY_DESKTOP_UA) {
			return AppConfig.MOBILE_GENERIC_UA
		}
		return value
	}
}
