package com.brarania.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import com.brarania.app.ads.AdUnits
import com.brarania.app.ads.NativeAdController
import com.brarania.app.ads.RewardedAds
import com.brarania.app.core.Diagnostics
import com.brarania.app.core.ProxyInfo
import com.brarania.app.core.ProxyType
import com.brarania.app.core.ShareKit
import com.brarania.app.core.UpdateChecker
import com.brarania.app.core.YouTubeLinks
import com.brarania.app.databinding.ActivitySettingsBinding
import java.util.Locale

/**
 * Settings, about, contact and share panels. Each settings row shows its Prefs value in its sub
 * text; connection actions are carried out by MainActivity.
 */
class SettingsActivity : Activity() {

    companion object {
        val SPEEDS = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)
        val SLEEP_MINUTES = intArrayOf(15, 30, 45, 60, 90)
    }

    lateinit var binding: ActivitySettingsBinding
    private var nativeAd: NativeAdController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val b = binding
        b.btnBack.setOnClickListener { finish() }
        b.bottomNav.inflateMenu(R.menu.settings_nav)
        b.bottomNav.setOnItemSelectedListener { item -> showPanel(item.itemId); true }
        showPanel(R.id.nav_settings)

        b.btnCustomProxy.setOnClickListener { customProxyDialog() }
        b.btnProxyList.setOnClickListener { proxyListDialog() }
        b.btnSocksOnly.setOnClickListener { b.swSocksOnly.toggle() }
        b.swSocksOnly.setOnCheckedChangeListener { _, on ->
            if (on == Prefs.isSocksOnly(this)) return@setOnCheckedChangeListener
            Prefs.setSocksOnly(this, on)
            Prefs.requestReconnect(this)
            toast(if (on) R.string.socks_only_on else R.string.socks_only_off)
            refresh()
        }
        b.btnResume.setOnClickListener { b.swResume.toggle() }
        b.swResume.setOnCheckedChangeListener { _, on -> Prefs.setResumeEnabled(this, on); refresh() }
        b.btnPip.setOnClickListener { b.swPip.toggle() }
        b.swPip.setOnCheckedChangeListener { _, on -> Prefs.setPipEnabled(this, on); refresh() }
        b.btnSpeed.setOnClickListener { speedDialog() }
        b.btnSleepTimer.setOnClickListener { sleepDialog() }
        b.btnClearCache.setOnClickListener { clearCacheDialog() }
        b.btnDiagnostics.setOnClickListener { diagnosticsDialog() }
        b.btnFindAgain.setOnClickListener { toMain(MainActivity.ACTION_FIND_AGAIN) }
        b.btnNavCheck.setOnClickListener { toMain(MainActivity.ACTION_CHECK) }
        b.btnNavSwitch.setOnClickListener { toMain(MainActivity.ACTION_SWITCH) }
        b.btnBonus.setOnClickListener {
            toast(R.string.reward_loading)
            RewardedAds.show(this, AdUnits.REWARDED, onRewarded = {
                Prefs.setDeepScan(this, true)
                Prefs.requestReconnect(this)
                toast(R.string.reward_thanks)
            }, onUnavailable = { toast(R.string.reward_failed) })
        }
        b.btnOpenLink.setOnClickListener { openLinkDialog() }
        b.btnLinksYouTube.setOnClickListener { openLinkSettings(this, "com.google.android.youtube") }
        b.btnLinksUs.setOnClickListener { openLinkSettings(this) }

        b.tvVersion.text = getString(R.string.about_version_value, UpdateChecker.currentVersionName(this))
        b.tvDeveloper.text = getString(R.string.about_developer_line, getString(R.string.developer_name))
        b.btnPrivacy.setOnClickListener { openUrl(getString(R.string.privacy_url)) }
        b.btnTerms.setOnClickListener { openUrl(getString(R.string.terms_url)) }
        b.btnTelegram.setOnClickListener {
            if (!openUrl(getString(R.string.contact_telegram_url))) toast(R.string.contact_error)
        }
        b.btnCopyContact.setOnClickListener {
            clip(getString(R.string.contact_handle))
            toast(R.string.contact_copied)
        }
        b.btnShare.setOnClickListener { ShareKit.openSheet(this) }
        b.btnShareLink.setOnClickListener { ShareKit.copyLink(this) }

        nativeAd = NativeAdController(this, b.nativeAdContainer).also { it.load(AdUnits.NATIVE) }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroy() {
        nativeAd?.destroy()
        super.onDestroy()
    }

    private fun showPanel(itemId: Int) {
        binding.panelSettings.visibility = if (itemId == R.id.nav_settings) View.VISIBLE else View.GONE
        binding.panelAbout.visibility = if (itemId == R.id.nav_about) View.VISIBLE else View.GONE
        binding.panelContact.visibility = if (itemId == R.id.nav_contact) View.VISIBLE else View.GONE
        binding.panelShare.visibility = if (itemId == R.id.nav_share) View.VISIBLE else View.GONE
    }

    /** Reads every row's value from Prefs into its switch and sub text. */
    fun refresh() {
        val b = binding
        val socksOnly = Prefs.isSocksOnly(this)
        val custom = ProxyInfo.parse(Prefs.getCustomProxy(this))
        b.tvProxySub.text = when {
            custom == null -> getString(R.string.custom_proxy_sub_off)
            socksOnly && custom.type != ProxyType.SOCKS5 -> getString(R.string.custom_proxy_sub_socks_off, custom.rule)
            else -> getString(R.string.custom_proxy_sub_on, custom.rule)
        }
        val list = Prefs.getProxyList(this).mapNotNull(ProxyInfo::parse)
        b.tvProxyListSub.text = when {
            list.isEmpty() -> getString(R.string.proxy_list_sub_off)
            socksOnly && list.none { it.type == ProxyType.SOCKS5 } -> getString(R.string.proxy_list_sub_socks_none)
            else -> getString(R.string.proxy_list_sub_on, list.count { !socksOnly || it.type == ProxyType.SOCKS5 })
        }
        b.swSocksOnly.isChecked = socksOnly
        b.tvSocksOnlySub.setText(if (socksOnly) R.string.socks_only_sub_on else R.string.socks_only_sub_off)
        b.swResume.isChecked = Prefs.isResumeEnabled(this)
        b.tvResumeSub.setText(if (b.swResume.isChecked) R.string.resume_sub_on else R.string.resume_sub_off)
        b.swPip.isChecked = Prefs.isPipEnabled(this)
        b.tvPipSub.setText(if (b.swPip.isChecked) R.string.pip_sub_on else R.string.pip_sub_off)
        b.tvSpeedSub.text = speedLabel(Prefs.getPlaybackSpeed(this))
        val left = Prefs.sleepAt(this) - System.currentTimeMillis()
        b.tvSleepSub.text = if (left > 0) getString(R.string.sleep_sub_on, ((left + 59_999) / 60_000).toInt())
            else getString(R.string.sleep_sub_off)
        val current = Prefs.getCurrentProxy(this)
        b.tvConnStatus.text = when {
            !current.isNullOrBlank() -> getString(R.string.conn_status_protected, current)
            Prefs.hasAcceptedLegal(this) -> getString(R.string.conn_status_loading)
            else -> getString(R.string.conn_status_direct)
        }
        b.tvHeaderChip.text = current.orEmpty()
        b.tvLinkHandler.text = linkHandlerStatus()
    }

    private fun speedLabel(rate: Float): String =
        if (rate == 1f) getString(R.string.speed_normal)
        else getString(R.string.speed_sub, String.format(Locale.US, "%.2f", rate).trimEnd('0').trimEnd('.'))

    // ---- Proxy rows ------------------------------------------------------------------------------

    private fun customProxyDialog() {
        val current = ProxyInfo.parse(Prefs.getCustomProxy(this))
        val input = EditText(this).apply {
            hint = getString(R.string.custom_proxy_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(current?.let { "${it.host}:${it.port}" }.orEmpty())
        }
        val types = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        val socks = RadioButton(this).apply { id = View.generateViewId(); setText(R.string.proxy_type_socks) }
        val http = RadioButton(this).apply { id = View.generateViewId(); setText(R.string.proxy_type_http) }
        types.addView(socks)
        types.addView(http)
        types.check(if (current?.type == ProxyType.HTTP) http.id else socks.id)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(input)
            addView(types)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.custom_proxy_dialog_title)
            .setView(box)
            .setPositiveButton(R.string.custom_proxy_save, null)
            .setNeutralButton(R.string.custom_proxy_disable) { _, _ ->
                Prefs.clearCustomProxy(this)
                Prefs.requestReconnect(this)
                toast(R.string.custom_proxy_off)
                refresh()
            }
            .setNegativeButton(R.string.custom_proxy_cancel, null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val type = if (types.checkedRadioButtonId == http.id) ProxyType.HTTP else ProxyType.SOCKS5
            val text = input.text.toString().trim().substringAfter("://")
            val proxy = ProxyInfo.parse("${type.scheme}://$text")
            when {
                proxy == null || text.isEmpty() -> input.error = getString(R.string.custom_proxy_bad)
                type == ProxyType.HTTP && Prefs.isSocksOnly(this) -> input.error = getString(R.string.custom_proxy_socks_off)
                else -> {
                    Prefs.setCustomProxy(this, proxy.rule)
                    Prefs.requestReconnect(this)
                    toast(R.string.custom_proxy_saved)
                    refresh()
                    dialog.dismiss()
                }
            }
        }
    }

    private fun proxyListDialog() {
        val input = EditText(this).apply {
            hint = getString(R.string.proxy_list_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 4
            setText(Prefs.getProxyList(this@SettingsActivity).joinToString("\n"))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.proxy_list_dialog_title)
            .setView(input)
            .setPositiveButton(R.string.custom_proxy_save, null)
            .setNeutralButton(R.string.custom_proxy_disable) { _, _ ->
                Prefs.clearProxyList(this)
                Prefs.requestReconnect(this)
                toast(R.string.proxy_list_off)
                refresh()
            }
            .setNegativeButton(R.string.custom_proxy_cancel, null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val lines = input.text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            val bad = lines.firstOrNull { ProxyInfo.parse(it) == null }
            if (bad != null) {
                input.error = getString(R.string.proxy_list_bad, bad)
                return@setOnClickListener
            }
            val proxies = lines.mapNotNull(ProxyInfo::parse).distinctBy { it.key }
            if (proxies.isEmpty()) {
                Prefs.clearProxyList(this)
                toast(R.string.proxy_list_off)
            } else if (Prefs.isSocksOnly(this)) {
                val socks = proxies.filter { it.type == ProxyType.SOCKS5 }
                if (socks.isEmpty()) {
                    input.error = getString(R.string.proxy_list_socks_bad)
                    return@setOnClickListener
                }
                Prefs.setProxyList(this, socks.map { it.rule })
                toast(getString(R.string.proxy_list_socks_saved, socks.size, proxies.size - socks.size))
            } else {
                Prefs.setProxyList(this, proxies.map { it.rule })
                toast(getString(R.string.proxy_list_saved, proxies.size))
            }
            Prefs.requestReconnect(this)
            refresh()
            dialog.dismiss()
        }
    }

    // ---- Player rows -----------------------------------------------------------------------------

    private fun speedDialog() {
        val labels = SPEEDS.map(::speedLabel).toTypedArray()
        val checked = SPEEDS.indexOfFirst { it == Prefs.getPlaybackSpeed(this) }
        AlertDialog.Builder(this)
            .setTitle(R.string.speed_dialog_title)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                Prefs.setPlaybackSpeed(this, SPEEDS[which])
                PlayerBridge.setSpeed(SPEEDS[which])
                refresh()
                dialog.dismiss()
            }
            .show()
    }

    private fun sleepDialog() {
        val labels = SLEEP_MINUTES.map { getString(R.string.sleep_minutes, it) } + getString(R.string.sleep_off_item)
        AlertDialog.Builder(this)
            .setTitle(R.string.sleep_dialog_title)
            .setItems(labels.toTypedArray()) { _, which ->
                if (which < SLEEP_MINUTES.size) Prefs.setSleepTimer(this, SLEEP_MINUTES[which])
                else Prefs.clearSleepTimer(this)
                refresh()
            }
            .show()
    }

    // ---- Data rows -------------------------------------------------------------------------------

    private fun clearCacheDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.clear_cache_confirm_title)
            .setMessage(R.string.clear_cache_confirm_text)
            .setPositiveButton(R.string.clear_cache_ok) { _, _ ->
                WebView(this).apply { clearCache(true); destroy() }
                CookieManager.getInstance().removeAllCookies(null)
                WebStorage.getInstance().deleteAllData()
                toast(R.string.clear_cache_done)
            }
            .setNegativeButton(R.string.custom_proxy_cancel, null)
            .show()
    }

    private fun diagnosticsDialog() {
        val report = Diagnostics.report(this)
        AlertDialog.Builder(this)
            .setTitle(R.string.diag_dialog_title)
            .setMessage(report)
            .setPositiveButton(R.string.diag_copy) { _, _ ->
                clip(report)
                toast(R.string.diag_copied)
            }
            .setNeutralButton(R.string.diag_share) { _, _ ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report)
                startActivity(Intent.createChooser(send, getString(R.string.diag_share_title)))
            }
            .setNegativeButton(R.string.check_close, null)
            .show()
    }

    // ---- Links -----------------------------------------------------------------------------------

    private fun openLinkDialog() {
        val input = EditText(this).apply {
            hint = getString(R.string.links_open_dialog_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.links_open_dialog_title)
            .setView(input)
            .setPositiveButton(R.string.links_open_dialog_ok, null)
            .setNegativeButton(R.string.links_open_dialog_cancel, null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val url = YouTubeLinks.normalize(input.text.toString())
            if (url == null) {
                input.error = getString(R.string.links_open_not_youtube)
                return@setOnClickListener
            }
            dialog.dismiss()
            startActivity(
                Intent(this, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            )
            finish()
        }
    }

    /** Which app opens YouTube links now: this one, the YouTube app, another, or none chosen. */
    private fun linkHandlerStatus(): String {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=x"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val handler = packageManager.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        return when (handler?.packageName) {
            null, "android" -> getString(R.string.links_status_none)
            packageName -> getString(R.string.links_status_us)
            "com.google.android.youtube" -> getString(R.string.links_status_youtube)
            else -> getString(R.string.links_status_other, handler.loadLabel(packageManager))
        }
    }

    // ---- Helpers ---------------------------------------------------------------------------------

    private fun toMain(action: String) {
        startActivity(
            Intent(this, MainActivity::class.java).putExtra(MainActivity.EXTRA_ACTION, action)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }

    private fun clip(text: String) {
        getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text))
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
