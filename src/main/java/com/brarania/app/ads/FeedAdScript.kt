/*
 * Builds a JavaScript snippet for a feed page in a WebView. The script inserts an empty
 * placeholder div before the third card that matches the ITEMS selectors and reports the div's
 * position and the page's background colour to Android through window.MTubeNative, which matches
 * BRIDGE_NAME. The script installs itself once as window.__mtubeFeed, so injecting it again only
 * runs sync. The sync function is debounced by a 50 ms timer and is fired by scroll (in capture
 * phase), resize, orientationchange and a 1200 ms interval. Android later calls
 * __mtubeFeed.ready(h) to give the slot its real height.
 */
package com.brarania.app.ads

/**
 * Скрипт ленты: вставляет перед третьей карточкой видео пустой слот и
 * сообщает Android его положение и фон страницы через мост [BRIDGE_NAME].
 */
object FeedAdScript {

    /** Имя JavaScript-интерфейса, под которым мост слышен из WebView. */
    const val BRIDGE_NAME = "MTubeNative"

    /** Селекторы карточек видео в ленте. */
    private const val ITEMS =
        "ytm-video-with-context-renderer," +
        "ytm-compact-video-renderer," +
        "ytm-rich-item-renderer," +
        "ytd-rich-item-renderer," +
        "ytm-video-card-renderer"

    /**
     * The slot report is 'top,left,width,innerWidth,onScreen', in rounded CSS pixels. For example,
     * a slot 300 px from the top of an 800 px high, 412 px wide viewport gives '300,0,412,412,1'.
     * The value '-1' means there is no slot, or the path starts with /watch or /shorts. A report
     * is sent only when it differs from the last one, so repeated syncs stay quiet. The theme
     * colour is sent once: the first non-transparent background of ytm-app, body or html. The slot
     * stays 1 px high and ignores touches until ready(h) sets its height, with a minimum of 1.
     */
    val JS: String = """
        (function () {
          if (window.__mtubeFeed) { window.__mtubeFeed.sync(); return; }

          var SLOT = 'mtube-native-slot';
          var ITEMS = '$ITEMS';
          var timer = null;
          var last = '';
          var themeSent = false;

          function bridge() { return window.MTubeNative; }

          function onFeedPage() {
            var p = location.pathname || '/';
            return p.indexOf('/watch') !== 0 && p.indexOf('/shorts') !== 0;
          }

          function ensureSlot() {
            var el = document.getElementById(SLOT);
            if (!el) {
              el = document.createElement('div');
              el.id = SLOT;
              /* Прозрачен для касаний: листать ленту сквозь него можно */
              el.style.cssText = 'display:block;width:100%;height:1px;margin:0;'
                + 'padding:0;overflow:hidden;pointer-events:none;';
            }
            return el;
          }

          function pageBackground() {
            var nodes = [document.querySelector('ytm-app'), document.body, document.documentElement];
            for (var i = 0; i < nodes.length; i++) {
              if (!nodes[i]) { continue; }
              var c = getComputedStyle(nodes[i]).backgroundColor;
              if (c && c !== 'transparent' && c !== 'rgba(0, 0, 0, 0)') { return c; }
            }
            return '';
          }

          function sendTheme() {
            if (themeSent) { return; }
            var c = pageBackground();
            if (!c) { return; }
            themeSent = true;
            try { bridge().onTheme(c); } catch (e) {}
          }

          function place() {
            try {
              if (!onFeedPage()) { return false; }
              var slot = ensureSlot();
              if (slot.parentNode && slot.isConnected) { return true; }
              var items = document.querySelectorAll(ITEMS);
              /* Реклама идёт третьей — как объявления в настоящей ленте */
              if (items.length < 3) { return false; }
              var anchor = items[2];
              if (!anchor || !anchor.parentNode) { return false; }
              anchor.parentNode.insertBefore(slot, anchor);
              return true;
            } catch (e) { return false; }
          }

          function report() {
            try {
              var b = bridge();
              if (!b) { return; }
              var slot = document.getElementById(SLOT);
              if (!slot) { sendOff(b); return; }
              var r = slot.getBoundingClientRect();
              var onScreen = (r.bottom > 0 && r.top < window.innerHeight) ? 1 : 0;
              var payload = Math.round(r.top) + ',' + Math.round(r.left) + ','
                + Math.round(r.width) + ',' + Math.round(window.innerWidth) + ',' + onScreen;
              if (payload !== last) { last = payload; b.onSlot(payload); }
            } catch (e) {}
          }

          function sendOff(b) {
            if (last === '-1') { return; }
            last = '-1';
            try { b.onSlot('-1'); } catch (e) {}
          }

          function sync() {
            if (timer) { return; }
            timer = setTimeout(function () {
              timer = null;
              sendTheme();
              if (place()) { report(); }
              else { try { sendOff(bridge()); } catch (e) {} }
            }, 50);
          }

          window.__mtubeFeed = {
            sync: sync,
            /* Android сообщает высоту карточки (в CSS-пикселях), когда реклама готова */
            ready: function (h) {
              var slot = document.getElementById(SLOT);
              if (slot) { slot.style.height = (h > 1 ? h : 1) + 'px'; }
              sync();
            }
          };

          document.addEventListener('scroll', sync, true);
          window.addEventListener('resize', sync);
          window.addEventListener('orientationchange', sync);
          setInterval(sync, 1200);
          sync();
        })();
    """.trimIndent()
}
